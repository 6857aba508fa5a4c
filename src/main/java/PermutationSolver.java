/**
 * Color-row logic for a guessing game.
 * Stores the guess and current-try color arrays, history, and the generation of tries.
 */
public class PermutationSolver {

    public static boolean loopSeeding = false;
    public static boolean loopSearching = false;

    // Base and random extra number of generated tries per level
    public static final int[] primaryCounts =   { 5, 5, 4, 4, 4, 3 };
    public static final int[] secondaryCounts = { 7, 6, 5, 5, 4, 4 };

    // Weights (summing to 40) for picking a guess pattern row per level
    private static final int[][] patternTable = {
        { 8, 8, 8, 4, 4, 2, 2, 2, 2, 0 },
        { 6, 7, 7, 4, 4, 3, 3, 3, 3, 0 },
        { 4, 6, 6, 4, 4, 4, 4, 4, 4, 0 },
        { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 },
        { 4, 3, 3, 3, 3, 3, 3, 3, 3, 12 },
        { 4, 2, 2, 2, 2, 2, 2, 2, 2, 20 },
    };

    // Weights (summing to 12) for picking the pattern row of a newly built try per level
    private static final int[][] moveTable = {
        { 7, 0, 0, 5 },
        { 5, 1, 1, 5 },
        { 4, 2, 2, 4 },
        { 3, 3, 3, 3 },
        { 1, 4, 4, 3 },
        { 0, 5, 5, 2 },
    };

    public String label;
    public int mode;
    public PermutationSolver parent;
    public int[] guess       = new int[4];      // what we need to match
    public int[][] history   = new int[15][4];  // past tries
    public int[] historyScores = new int[10];   // score of each history entry
    public int depth;                           // number of entries in history
    public int historyCount;                    // history entries containing real data
    public int[] current     = new int[4];      // current try under analysis
    public int currentScore;                    // score of the current try
    public int position;
    public int score;
    public boolean done;

    public void setMode(int m) { mode = m; }

    /**
     * Reset, link to the parent solver and clear position and score.
     */
    public void init(int[] guessDigits, PermutationSolver parentSolver, boolean clearCurrent) {
        reset(guessDigits, clearCurrent);
        parent = parentSolver;
        position = 0;
        score = 0;
    }

    /**
     * Reset solver state. If clearCurrent, also clears the current try array.
     * Without guessDigits the guess is cleared instead of replaced.
     */
    public void reset(int[] guessDigits, boolean clearCurrent) {
        if (guessDigits != null) guess = guessDigits;
        historyCount = depth = 0;
        currentScore = 0;
        for (int i = 4; --i >= 0; ) {
            if (clearCurrent) current[i] = -1;
            if (guessDigits == null) guess[i] = -1;
        }
    }

    public void setCurrent(int[] digits) {
        for (int i = 4; --i >= 0; ) current[i] = digits[i];
    }

    public boolean isGuessValid() {
        return allNonNegative(guess);
    }

    public boolean isCurrentValid() {
        return allNonNegative(current);
    }

    private boolean allNonNegative(int[] arr) {
        boolean valid = true;
        for (int i = 4; --i >= 0; ) {
            if (arr[i] < 0) { valid = false; break; }
        }
        return valid;
    }

    public boolean isDuplicate() {
        return containsRow(current, history, 0, historyCount);
    }

    // ---- History ----

    /**
     * Push the current try and its score to history, keeping the last 10.
     * In mode 1 the depth is decremented instead.
     */
    public void pushHistory() {
        // Mode 1 only steps depth back, leaving history unchanged.
        if (mode == 1) {
            depth--;
            return;
        }

        // History keeps at most 10 entries; after that the oldest is dropped and the rest shift
        // down, though history has 15 rows.
        if (depth < 10) {
            System.arraycopy(current, 0, history[depth], 0, 4);
            historyScores[depth] = currentScore;
            historyCount++;
        } else {
            // Shift entries down, append at slot 9
            for (int i = 1; i < 10; i++) {
                System.arraycopy(history[i], 0, history[i - 1], 0, 4);
                historyScores[i - 1] = historyScores[i];
            }
            System.arraycopy(current, 0, history[9], 0, 4);
            historyScores[9] = currentScore;
        }
        depth++;
    }

    // ---- Mutation helpers ----

    /**
     * Fill the guess with four different random colors.
     */
    public int[] getGuess()   { return fillPermutation(guess); }

    /**
     * Fill the current try with four different random colors.
     */
    public int[] getCurrent() { return fillPermutation(current); }

    private int[] fillPermutation(int[] arr) {
        decodePermutation("0123", 0, arr, null);
        return arr;
    }

    /**
     * Fill the guess from a pattern row picked with this level's weights.
     */
    public void seedGuess(int pick) {
        // Ten rows of four digits; the weight row summing to 40 picks the row, and each digit
        // repeats an earlier color or picks a new one.
        decodePermutation("0011011001010120011201020121001201220123",
                BaseCanvas.pickWeighted(patternTable[pick], 40), guess, null);
    }

    /**
     * Fill a row of four colors from a pattern row of four digits. A digit lower
     * than the number of colors picked so far repeats that picked color; any other
     * digit picks a new random color, not yet used in the row and not excluded.
     * Digits are read left to right and written from the last slot backwards.
     *
     * @param s         packed pattern rows, four digits each
     * @param offset    row index in the string
     * @param out       array to fill with color indices
     * @param excluded  optional mask of colors that may not be picked
     */
    private void decodePermutation(String s, int offset, int[] out, boolean[] excluded) {
        int[] seen = new int[4];
        boolean[] used = new boolean[6];
        int seenCount = 0;
        int idx = offset * 4;  // start of the selected row
        for (int g = 4; --g >= 0; ) {
            int digit = Integer.parseInt(s.substring(idx, idx + 1));
            int color;
            // A digit at or past the count of colors picked so far means a new color, so "0123"
            // gives four different colors.
            if (digit >= seenCount) {
                int j = BaseCanvas.randomInt(6);
                // Probing moves forward from a random color, skipping used or excluded ones; once
                // all six have been probed, an excluded color is taken rather than none.
                if (j >= 6) j = 0;
                int probes = 6;
                while (used[j] || (excluded != null && excluded[j] && probes > 0)) {
                    probes--;
                    if (++j >= 6) j = 0;
                }
                used[j] = true;
                seen[seenCount++] = j;
                color = j;
            } else {
                color = seen[digit];
            }
            out[g] = color;
            idx++;
        }
    }

    // ---- Search ----

    /**
     * Generate a chain of tries in history leading towards the parent's guess,
     * filled from the last entry backwards. When a try scores a full match,
     * the chain stops and the generated tries are moved to the front.
     */
    public void search(int pick) {
        // Chain length is the level base plus a random amount, plus this solver's score, minus the
        // parent's score; it must stay within history's 15 rows.
        depth = primaryCounts[pick] + score
                + BaseCanvas.randomInt(secondaryCounts[pick]) - parent.score;

        int step = 1;  // number of the try being generated
        int[] target = parent.guess;
        int[] lastCandidate = { -1, -1, -1, -1 };
        int lastScore = 0;
        boolean[] usedMask = new boolean[6];

        int pos = depth;
        // The chain is written from the last slot backwards, and each try starts from the one
        // before it.
        while (--pos >= 0) {
            int[] candidate = history[pos];
            System.arraycopy(lastCandidate, 0, candidate, 0, 4);
            int hits = tryPosition(pick, candidate, target, depth + 1, step, lastScore, usedMask);
            // A try that repeats a later row is redone in the same slot, with step left as it was.
            if (containsRow(candidate, history, pos + 1, depth)) {
                step--;
                pos++;
            } else {
                // A score of 8 means all four colors are in place; the tries written so far are
                // moved to slot 0 onwards and depth becomes their count.
                if (hits == 8) {
                    // Full match — move the generated tries to the front
                    step--;
                    depth = step;
                    int writePos = 0;
                    int i = step;
                    while (--i >= 0) {
                        int j = 4;
                        while (--j >= 0) {
                            history[writePos][j] = history[pos + 1][j];
                        }
                        writePos++;
                        pos++;
                    }
                    return;
                }
                lastCandidate = candidate;
                lastScore = hits;
            }
            step++;
        }
    }

    /**
     * Change the candidate into a new try whose score against the target lies
     * in the range allowed for this step.
     *
     * @param pick       level index into the lookup tables
     * @param candidate  previous try, replaced in place by the new one
     * @param target     row the tries lead to
     * @param stretch    number of tries plus one
     * @param step       number of the try being generated
     * @param lastScore  score of the previous try
     * @param usedMask   colors that may not be picked
     * @return score of the new try
     */
    public int tryPosition(int pick, int[] candidate, int[] target, int stretch,
            int step, int lastScore, boolean[] usedMask) {

        // Acceptable score range for this step
        int minScore = (4 - (stretch - step)) << 1;
        if (minScore < 0) minScore = 0;
        int maxScore = minScore + (4 - (minScore >> 1));
        // The maximum must stay above the previous score so the chain can still improve.
        if (maxScore < lastScore) maxScore = lastScore + 1;

        int moveKind, color;
        if (step == 1) {
            moveKind = -1;
        } else {
            moveKind = BaseCanvas.randomInt(3);
        }
        boolean sameColors = sameElements(candidate, target);
        // After a zero score, the candidate's colors are barred from later picks, since they
        // cannot be in the target.
        if (lastScore == 0) {
            int k = 4;
            while (--k >= 0)
                if (candidate[k] >= 0) usedMask[candidate[k]] = true;
            moveKind = -1;
        } else if (sameColors) {
            moveKind = -2;  // only the order differs
        }
        int slot = BaseCanvas.randomInt(4);
        int otherPos = BaseCanvas.randomInt(4);
        color = BaseCanvas.randomInt(6);
        boolean found = false;
        int[] trial = new int[4];
        int matchScore = 0;
        int posTries = 0;
        int swapTries = 0;
        int colorTries = 0;

        while (!found) {
            // Counters move on to the next position once a color or swap partner has been tried
            // everywhere, and then to the next kind of move.
            if (swapTries >= 4) { slot++; posTries++; swapTries = 0; }
            if (colorTries >= 6) { slot++; posTries++; colorTries = 0; }
            if (posTries >= 4) { moveKind++; posTries = 0; swapTries = 0; }
            if (slot >= 4) slot = 0;
            if (otherPos >= 4) otherPos = 0;
            if (color >= 6) color = 0;
            if (moveKind >= 3) moveKind = 0;
            if (usedMask[color]) { color++; colorTries++; continue; }
            int i = 4;
            while (--i >= 0) trial[i] = candidate[i];
            switch (moveKind) {
                case -2: {  // rearrange the target's colors
                    matchScore = 0;
                    boolean[] placed = new boolean[4];
                    boolean[] sourceUsed = new boolean[4];
                    int remaining = 4;
                    while (remaining > 0) {
                        if (slot >= 4) slot = 0;
                        if (otherPos >= 4) otherPos = 0;
                        if (placed[slot]) { slot++; continue; }
                        if (sourceUsed[otherPos]) { otherPos++; continue; }
                        if (slot == otherPos && remaining > 1) { otherPos++; continue; }
                        // Until the minimum is met, target colors are put in their own slots to
                        // earn 2 points each.
                        if (matchScore < minScore) slot = otherPos;
                        trial[slot] = target[otherPos];
                        if (trial[slot] == target[slot]) {
                            matchScore += 2;
                        } else {
                            matchScore++;
                        }
                        placed[slot] = true;
                        sourceUsed[otherPos] = true;
                        remaining--;
                        slot = BaseCanvas.randomInt(4);
                        otherPos = BaseCanvas.randomInt(4);
                    }
                    found = true;
                    break;
                }
                case -1:  // new row from a weighted pattern
                    decodePermutation("00000011010101234",
                            BaseCanvas.pickWeighted(moveTable[pick], 12), trial, usedMask);
                    matchScore = countMatches(trial, target);
                    // Only the lower bound applies to a new pattern row.
                    if (matchScore < minScore) continue;
                    found = true;
                    break;
                case 0:  // change one color
                    if (trial[slot] == color) { color++; colorTries++; continue; }
                    trial[slot] = color;
                    if ((matchScore = countMatches(trial, target)) < minScore
                            || matchScore > maxScore) { color++; colorTries++; continue; }
                    found = true;
                    break;
                case 1:  // swap two positions
                    if (slot == otherPos || candidate[slot] == candidate[otherPos]) {
                        otherPos++; swapTries++; continue;
                    }
                    trial[slot] = candidate[otherPos];
                    trial[otherPos] = candidate[slot];
                    if ((matchScore = countMatches(trial, target)) < minScore
                            || matchScore > maxScore) { otherPos++; swapTries++; continue; }
                    found = true;
                    break;
                case 2:  // move one color and restore one target color
                    if (slot == otherPos || candidate[slot] == candidate[otherPos] || candidate[slot] == target[slot]) {
                        otherPos++; swapTries++; continue;
                    }
                    trial[otherPos] = candidate[slot];
                    trial[slot] = target[slot];
                    if ((matchScore = countMatches(trial, target)) < minScore
                            || matchScore > maxScore) { otherPos++; swapTries++; continue; }
                    found = true;
                    break;
                default:
                    break;
            }

            if (found) {
                i = 4;
                while (--i >= 0) candidate[i] = trial[i];
            }
        }

        return matchScore;
    }

    // ---- Scoring ----

    /**
     * Score of one row against another, derived from the packed match count.
     */
    private int countMatches(int[] a, int[] b) {
        int combined = MonsterCanvas.countMatches(a, b);
        // The packed value holds exact hits in the high nibble and color hits in the low one, so
        // each exact hit counts 2; four hits in place give 8, the full-match value search checks.
        return (combined >> 3) + (combined & 0xF);
    }

    // ---- Utility ----

    private boolean containsRow(int[] needle, int[][] haystack, int from, int to) {
        boolean found = false;
        int ti = from;
        while (ti < to) {
            int[] row = haystack[ti];
            found = true;
            int i = 4;
            while (--i >= 0) {
                if (needle[i] != row[i]) { found = false; break; }
            }
            if (found) break;
            ti++;
        }
        return found;
    }

    private boolean sameElements(int[] a, int[] b) {
        boolean[] bUsed = new boolean[4];
        int count = 0;
        int i = 4;
        while (--i >= 0) {
            int j = 4;
            while (--j >= 0) {
                // Each element of b is paired with at most one unused element of a, so repeated
                // colors are counted correctly.
                if (!bUsed[j] && a[j] == b[i]) {
                    bUsed[j] = true;
                    count++;
                    break;
                }
            }
        }
        return count == 4;
    }

    /**
     * Get the most recent try (history entry at depth-1, or parent's guess).
     */
    public int[] lastHistoryRow() {
        int[] row;
        if (depth > 0) {
            row = history[depth - 1];
        } else {
            // With an empty history, the parent's guess stands in as the most recent row.
            row = parent.guess;
        }
        return row;
    }
}
