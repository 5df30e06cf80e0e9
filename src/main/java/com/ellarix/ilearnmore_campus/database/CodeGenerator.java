/*
 * Builds an eight-character code from digits and the letters A-E, with an offset taken from
 * progress data hidden in its fields. randomOffset chooses the offset from the number of log dates
 * and the score percent. generateCode clamps the offset to 0-14 and splits it so that the first
 * character minus the fifth and the third plus the seventh each equal it. Random filler goes in
 * the second, fourth and sixth places, and suffixLength in the last.
 */
package com.ellarix.ilearnmore_campus.database;

import java.util.Random;

public final class CodeGenerator {
    private DatabaseManager progress = DatabaseManager.instance;

    /**
     * Maps 0-9 to '0'-'9' and 10-15 to 'A'-'F'; generateCode only ever passes 0-14.
     */
    private static char toCodeChar(int value) {
        return (char) ((value < 10) ? '0' + value : 'A' + value - 10);
    }

    public final int suffixLength() {
        int nDates = progress.countLogDates();
        return (nDates <= 10) ? 1 : 2;
    }

    public final int randomOffset() {
        int offset = 0;
        int nDates = progress.countLogDates();
        if (nDates > 1) { // not the first date and no offset for the first date
            if (nDates <= 10) {
                offset = 12 - nDates; // 10 -> 2, 6 -> 6, 2 -> 10
            } else {
                int nScore = progress.getScorePercent();
                // Above ten dates, only a score of 95 or more counts, and then only on a coin
                // flip: 95 gives 5 and 100 gives 10.
                if ((nScore >= 95) && (new Random().nextInt(2)) == 0) {
                    offset = nScore - 90;
                }
            }
        }
        return offset;
    }

    public final String generateCode() {
        final int max = 0xF;
        int small;
        int modNo, medNo;
        int nRand = randomOffset();
        if (nRand < 0) nRand = 0;
        if (nRand > max - 1) nRand = max - 1;
        Random random = new Random();
        if (nRand == 0) {
            medNo = random.nextInt(max);
            small = 0;
            modNo = medNo;
        } else {
            // medNo is drawn below max - nRand so that modNo = nRand + medNo stays at most 14;
            // e.g. nRand 6, medNo 3 and small 2 give characters 9, 2, 3 and 4.
            medNo = random.nextInt(max - nRand);
            small = random.nextInt(nRand);
            modNo = nRand + medNo;
            nRand =  nRand - small;
        }
        String phrase = "" + toCodeChar(modNo)
        + toCodeChar(random.nextInt(max))
        + toCodeChar(small)
        + toCodeChar(random.nextInt(max))
        + toCodeChar(medNo)
        + toCodeChar(random.nextInt(max))
        + toCodeChar(nRand)
        + toCodeChar(suffixLength());
        return phrase;
    }
}
