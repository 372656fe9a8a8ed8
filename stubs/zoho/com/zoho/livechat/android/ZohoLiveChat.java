/*
 * STAND-IN for Zoho's live chat SDK, which no registry here serves. A chat service is not
 * rebuilt: Chat.show() only records that the chat was asked for, so the app's "Chat Online" runs.
 */
package com.zoho.livechat.android;

public class ZohoLiveChat {

    public static class Chat {
        private static int shownCount;

        public static void show() {
            shownCount++;
        }

        public static int getShownCount() {
            return shownCount;
        }
    }
}
