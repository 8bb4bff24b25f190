package fr.veldafen.copyright;

/**
 * Marks a class as part of the veldafen libraries.
 */
public @interface NsCopyright {
}
