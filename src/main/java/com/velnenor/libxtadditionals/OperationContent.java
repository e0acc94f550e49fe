package com.velnenor.libxtadditionals;

/**
 * The file an operation works on.
 */
public class OperationContent {
    private final String mFilePath;

    public OperationContent(String filePath) {
        mFilePath = filePath;
    }

    public String getFilePath() {
        return mFilePath;
    }
}
