/*
 * Empty abstract type in the bitmap backup package that declares no members.
 */
package app.bitmap.backup;

public abstract class BitmapBackupBase  {
}
