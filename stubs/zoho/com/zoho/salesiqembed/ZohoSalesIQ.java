/*
 * STAND-IN for Zoho's SalesIQ SDK, which no registry here serves. It keeps the visitor's name
 * and email the app hands it, and does nothing more.
 */
package com.zoho.salesiqembed;

public class ZohoSalesIQ {

    public static class Visitor {
        private static String name;
        private static String email;

        public static void setName(String visitorName) {
            name = visitorName;
        }

        public static void setEmail(String visitorEmail) {
            email = visitorEmail;
        }

        public static String getName() {
            return name;
        }

        public static String getEmail() {
            return email;
        }
    }
}
