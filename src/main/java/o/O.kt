/*
 * Declares an interface with no members, usable only as a marker.
 */
package o

interface a_2
