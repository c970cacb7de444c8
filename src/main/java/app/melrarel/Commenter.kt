/*
 * Mutable list-row model holding a commenter's name, subtitle and selection flag.
 */
package app.melrarel

class Commenter {

    var subtitle: String = ""
    var name: String = ""
    var selected: Boolean = false
}
