/*
 * Declares an empty class with no fields or methods, used as a parameter type.
 */
package com.nortevik.sql.io.parquet;

public class FileStatsContainer {}
