// Stand-in for the Fabric loader's VersionParsingException: a version string that is not a version.
package net.fabricmc.loader.api;

public class VersionParsingException extends Exception {
    public VersionParsingException(String message) { super(message); }
}
