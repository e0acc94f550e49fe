package com.velnenor.libxtadditionals;

import java.util.HashMap;

/**
 * One table row: column name to value.
 */
public class DataRow extends HashMap<String, String> {
}
