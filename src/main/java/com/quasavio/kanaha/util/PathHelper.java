package com.quasavio.kanaha.util;

/**
 * Helpers for file system path strings.
 */
public class PathHelper
{
    /**
     * The path with a trailing slash; unchanged when it already ends in '/' or '\'.
     */
    public static String addEndSlash(String path)
    {
        if (path.endsWith("/") || path.endsWith("\\")) return path;
        return path + "/";
    }
}
