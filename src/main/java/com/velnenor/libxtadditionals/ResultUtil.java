package com.velnenor.libxtadditionals;

/**
 * Helper class to merge results from multiple channels into one result.
 */
public class ResultUtil {

    /**
     * Merges new result code with existing.
     *
     * @param oldResult Old result ie the result that already exists
     * @param newResult New result ie the result that will be merged with the old at the end.
     * @return The merged result code.
     */
    public static int mergeResultCodes(int oldResult, int newResult) {
        if (oldResult == 4 || newResult == 4) {
            // Result code 4 takes precedence over every other result.
            return 4;
        }

        // Order matters: merging 1 then 2 keeps 1, while 2 then 1 keeps 2. An old 5 with a new
        // code other than 3, 4 or 5 gives 6, as does a new 5 after any code but 0 or 3. Once the
        // result is 6, only 4 can replace it.
        switch (oldResult) {
            case 0:
            case 3:
                // These results are always replaced by the new one.
                return newResult;
            case 5:
                if (newResult == 5 || newResult == 3) {
                    return 5;
                }
                return 6;
            case 6:
                return 6;
            default:
                if (newResult == 5) {
                    return 6;
                }
                return oldResult;
        }
    }
}
