/*
 * Groups the message classes used for remote delivery. Each holds only public fields. Every class
 * except the four Wrapped ones can be built with no arguments and filled field by field. Each
 * Wrapped class pairs an int connectionId with an event, casting the Object it receives to the
 * event type it wraps. Only the constructors carry logic; nothing here sends, receives or checks
 * these messages.
 */
package com.fenrelia.digicaisse;

import org.json.JSONObject;

public abstract class RemoteDeliveryEvents {

    public static class Error {

    }

    public static class Success {

    }

    /**
     * Built with no arguments, id stays 0.
     */
    public static class ACK {
        public int id;

        public ACK() {
        }

        public ACK(int id) {
            this.id = id;
        }
    }

    public static class GetOrder {
        public int orderId;
        public String order;

        public GetOrder() {
        }

        public GetOrder(int orderId, String order) {
            this.orderId = orderId;
            this.order = order;
        }
    }

    public static class WrappedAskForOrder {
        public int connectionId;
        public AskForOrder event;

        /**
         * A non-null argument of any other type throws ClassCastException here. A null argument
         * leaves event null.
         */
        public WrappedAskForOrder(int id, Object event) {
            connectionId = id;
            this.event = (AskForOrder) event;
        }
    }

    public static class AskForOrder {
        public int orderId;

        public AskForOrder() {
        }

        public AskForOrder(int i) {
            orderId = i;
        }
    }

    public static class ListOfOrders2 {
        public String orders;

        public ListOfOrders2() {
        }

        /**
         * The JSON object is kept only as its toString text, so readers must parse it again. A
         * null argument throws NullPointerException.
         */
        public ListOfOrders2(JSONObject order) {
            orders = order.toString();
        }
    }

    public static class WrappedAskForOrders {
        public int connectionId;
        public AskForOrders event;

        public WrappedAskForOrders(int id, Object event) {
            connectionId = id;
            this.event = (AskForOrders) event;
        }
    }

    /**
     * The constructor keeps the caller's arrays by reference, so later changes to them show
     * through. Nothing checks that the arrays have matching lengths.
     */
    public static class ListOfOrders {
        public int[] ids;
        public int[] localIds;
        public long[] times;
        public long[] ready;
        public String[] clients;
        public int[] payments;
        public long[] prices;
        public String[] deliveryGuys;

        public ListOfOrders() {
        }

        public ListOfOrders(int[] ids, int[] localIds, long[] times, long[] ready, String[] clients, int[] payments, long[] prices, String[] deliveryGuys) {
            this.ids = ids;
            this.localIds = localIds;
            this.times = times;
            this.ready = ready;
            this.clients = clients;
            this.payments = payments;
            this.prices = prices;
            this.deliveryGuys = deliveryGuys;
        }
    }

    public static class AskForOrders {
        public AskForOrders() {
        }
    }

    public static class WrappedAskIfRunning {
        public int connectionId;
        public AskIfRunning event;

        /**
         * Same pattern as the other Wrapped classes: the cast fails on any other event type.
         */
        public WrappedAskIfRunning(int id, Object event) {
            connectionId = id;
            this.event = (AskIfRunning) event;
        }
    }

    public static class AskIfRunning {
        public AskIfRunning() {
        }
    }

    public static class WrappedCashIn {
        public int connectionId;
        public CashIn event;

        public WrappedCashIn(int id, Object event) {
            connectionId = id;
            this.event = (CashIn) event;
        }
    }

    public static class CashIn {
        public int[] ids;

        public CashIn() {
        }

        /**
         * The ids array is kept by reference, not copied.
         */
        public CashIn(int[] ids) {
            this.ids = ids;
        }
    }

    public static class ListOfClients {
        public int segment;

        public ListOfClients() {
        }

        /**
         * A single int; the no-argument form leaves it 0.
         */
        public ListOfClients(int segment) {
            this.segment = segment;
        }
    }

    public static class AskForClients {
        public AskForClients() {
        }
    }

    public static class NumClientsSegments {
        public int numSegments;

        public NumClientsSegments() {
        }

        /**
         * The value is stored as given, with no range check.
         */
        public NumClientsSegments(int numSeg) {
            numSegments = numSeg;
        }
    }
}
