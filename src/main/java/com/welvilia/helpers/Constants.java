package com.welvilia.helpers;

public class Constants {

    // A system property points the sends at a local endpoint in runs and tests.
    public static final String FCM_MESSAGING_URL = System.getProperty("fcm.url", "https://fcm.googleapis.com/fcm/send");
    // The send endpoint's server key comes from the deployment's setting, never from the code.
    public static final String FCM_SERVER_KEY = System.getProperty("fcm.key", "");


    /**
     * Flags and status labels for a game. GAMES is not final, so it can be reassigned at runtime.
     */
    public static class GameConst{

        public static String GAMES = "games3";
        public static final String FINISH = "Finish";
        public static final String PLAY_AGAIN = "PLAY_AGAIN";
        public static final String PLAY_AGAIN_WITH_SAME_PEOPLE = "PlayAgainWithSamePeople";
        public static final String NOT_JOINED = "NOT_JOINED";
        public static final String JOINED = "JOINED";
        public static final String BUY_PREMIUM = "BuyPremium";

    }

    /**
     * Intent extra keys. GAME_ID is also the key read from FCM data payloads, so sender and
     * receiver must use the same string.
     */
    public static class IntentConst{
        public static String GAME_ID = "game_id";
        public static String WITH_FRIENDS = "with_friends";
        public static String CONTINUE = "continue";
    }
}
