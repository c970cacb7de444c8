package app.town2

import landscape2.LandscapePart

/**
 * A line of houses across the town: a part that holds the houses and the ground of one line, so
 * they are attached, updated and scaled (scale4) together.
 */
class HouseLine(path: String) : LandscapePart(path)
