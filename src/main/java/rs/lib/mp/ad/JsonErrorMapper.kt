package rs.lib.mp.ad

/**
 * The platform banner that a banner controller's subclass shows (the network's ad view, or none):
 * the base controller asks its subclass for it when it pauses, resumes, reloads or ends, and
 * hands it on untouched.
 */
interface JsonErrorMapper
