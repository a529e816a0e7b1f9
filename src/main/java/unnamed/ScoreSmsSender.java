/*
 * Sends the stored upScore through an SMS fee API on a worker thread and keeps two scores in
 * persistent storage. The scores sit in static fields that getPlayScore and getUpScore refill from
 * Storage, writing zero back when no value is stored. The constructor sets the shared static API,
 * and startSending runs run() on a new thread. run() sends the encoded upScore; on success it sets
 * sendSucceeded, zeroes and saves both scores and notifies Loader, and on any exception it clears
 * the flag and reports the failure to Loader.
 */
package unnamed;

import com.cv.sms.SmsFeeApi;

public final class ScoreSmsSender implements Runnable {

    public static String merchantId = "";
    public static String userId = "";
    public static int playScore = 0;
    public static int upScore = 0;
    private volatile Thread worker;
    public static boolean sendSucceeded = false;
    public static SmsFeeApi smsApi = null;

    public ScoreSmsSender(SmsFeeApi api) {
        smsApi = api;
    }

    /**
     * Called only from run() after the send call returns, so a failed send leaves both stored
     * scores in place.
     */
    private static void resetScores() {
        playScore = 0;
        upScore = 0;
        buildMessage();
        savePlayScore();
        saveUpScore();
    }

    /**
     * A missing key counts as zero and is written back so later loads find a value; a stored
     * non-number makes parseInt throw NumberFormatException.
     */
    public static int getPlayScore() {
        String storedScore = Storage.load("PlayScore");
        if (storedScore == null) {
            playScore = 0;
            savePlayScore();
        } else {
            playScore = Integer.parseInt(storedScore);
        }

        return playScore;
    }

    /**
     * Each digit becomes one letter from the switch, and any other character is dropped because
     * there is no default; "12" gives "am" and "-5" gives "o".
     */
    private static String encodeDigits(String digits) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < digits.length(); i++) {
            switch (digits.charAt(i)) {
                case '0':
                    result.append("g");
                    break;
                case '1':
                    result.append("a");
                    break;
                case '2':
                    result.append("m");
                    break;
                case '3':
                    result.append("e");
                    break;
                case '4':
                    result.append("p");
                    break;
                case '5':
                    result.append("o");
                    break;
                case '6':
                    result.append("i");
                    break;
                case '7':
                    result.append("n");
                    break;
                case '8':
                    result.append("s");
                    break;
                case '9':
                    result.append("g");
            }

        }
        return result.toString();
    }

    /**
     * Follows the same load-or-initialize rule as getPlayScore, under the key "UpScore".
     */
    public static int getUpScore() {
        String storedScore = Storage.load("UpScore");
        if (storedScore == null) {
            upScore = 0;
            saveUpScore();
        } else {
            upScore = Integer.parseInt(storedScore);
        }

        return upScore;
    }

    private static void savePlayScore() {
        Storage.save(String.valueOf(playScore), "PlayScore");
    }

    private static void saveUpScore() {
        Storage.save(String.valueOf(upScore), "UpScore");
    }

    private static void buildMessage() {
        StringBuffer message = new StringBuffer();
        message.append("544,")
                .append(merchantId)
                .append(",1,")
                .append(userId)
                .append("UPS")
                .append(encodeDigits(String.valueOf(upScore)));
    }

    private synchronized void clearWorker() {
        if (worker != null) {
            worker = null;
        }
    }

    public final void run() {
        // Cleared first so the flag reads false until the send call returns without throwing.
        sendSucceeded = false;
        try {
            // The score goes out in the letter form from encodeDigits, not as decimal digits.
            smsApi.a("0000", "UPS", encodeDigits(String.valueOf(upScore)), 0);
            sendSucceeded = true;
            resetScores();
            Loader.onSmsSent();
            Loader.resumeAfterSms();
        } catch (Exception e) {
            e.printStackTrace();
            sendSucceeded = false;
            Loader.onSmsFailed();
        } finally {
            // Runs on both paths, so the thread reference is dropped after every attempt.
            clearWorker();
        }
    }

    public final boolean startSending() {
        worker = new Thread(this);
        worker.start();
        return sendSucceeded;
    }

}
