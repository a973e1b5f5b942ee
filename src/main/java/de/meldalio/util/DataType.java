package de.meldalio.util;

/**
 * Enumerates types for read or write data on the file system.
 *
 */
public enum DataType {
    /**
     * Data1 to Data4 map to fixed-length files; Data5 is written only through writeFile and read
     * only through readFile5.
     */
    Data1,
    Data2,
    Data3,
    Data4,
    Data5
}
