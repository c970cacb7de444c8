/*
 * Holds the landscape id and comment id that LandscapeUrlParser fills in.
 */
package app.debug

class ParsedLandscapeLink {
  var landscapeId: String = ""
  var commentId: String = ""
}
