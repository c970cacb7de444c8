package app.flags

/**
 * Where a resource is read from: a file or asset path, an Android resource id, an archive entry.
 * The loaders check the kind of locator they were given.
 */
abstract class ResourceLocator
