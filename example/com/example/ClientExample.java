/*
 * Runs the client library end to end from the command line. Handler passes each reply into the
 * future it was given, and main waits on every future through print before it sends the next
 * request. The requests therefore go out one after another, and each reply is printed before the
 * following step. The ids read from the two add replies feed the two queries.
 */
package com.example;

import com.example.client.GRPCClient;
import com.example.client.PolicyResponseHandler;
import com.example.client.TrustScoreResponseHandler;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.TextFormat;

import grpcEratosthenesAPI.GrpcEratosthenesAPI;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The library's caller: adds two policies, queries each by the id that came back, then creates,
 * reads, updates, reads and deletes the trust scores of two devices, printing each reply.
 *
 * Usage: ClientExample host port [tls]
 */
public class ClientExample {

    /** Completes each request's future with the server's reply. */
    public static class Handler implements PolicyResponseHandler, TrustScoreResponseHandler {
        @Override
        public void handleAddPolicyResponse(CompletableFuture<GrpcEratosthenesAPI.PolicyMessage> future, GrpcEratosthenesAPI.PolicyMessage response) {
            // complete sets the future's value and wakes the thread blocked in print; on a future
            // that is already complete it does nothing.
            future.complete(response);
        }

        @Override
        public void handleQueryPolicyResponse(CompletableFuture<GrpcEratosthenesAPI.PolicyMessage> future, GrpcEratosthenesAPI.PolicyMessage response) {
            future.complete(response);
        }

        @Override
        public void handleCreateTrustScoreResponse(CompletableFuture<GrpcEratosthenesAPI.DeviceMessage> future, GrpcEratosthenesAPI.DeviceMessage response) {
            future.complete(response);
        }

        @Override
        public void handleReadTrustScoreResponse(CompletableFuture<GrpcEratosthenesAPI.DeviceMessage> future, GrpcEratosthenesAPI.DeviceMessage response) {
            future.complete(response);
        }

        @Override
        public void handleUpdateTrustScoreResponse(CompletableFuture<GrpcEratosthenesAPI.DeviceMessage> future, GrpcEratosthenesAPI.DeviceMessage response) {
            future.complete(response);
        }

        @Override
        public void handleDeleteTrustScoreResponse(CompletableFuture<GrpcEratosthenesAPI.DeviceMessage> future, GrpcEratosthenesAPI.DeviceMessage response) {
            future.complete(response);
        }
    }

    public static void main(String[] args) throws Exception {
        Handler handler = new Handler();
        // TLS needs an exact, case-sensitive third argument, so "h 50051 TLS" connects without it.
        // Fewer than two arguments throw ArrayIndexOutOfBoundsException, and a non-numeric port
        // throws NumberFormatException.
        boolean useTLS = args.length > 2 && args[2].equals("tls");
        // The one Handler instance is given for both handler parameters, since it implements both
        // interfaces.
        GRPCClient client = new GRPCClient(args[0], Integer.parseInt(args[1]), useTLS, handler, handler);

        // print blocks until the reply arrives, so the id is known before the query that uses it
        // is sent.
        String firstId = print(client.addPolicy("{\"resource\": \"door\", \"allow\": \"admin\"}")).getId();
        String secondId = print(client.addPolicy("{\"resource\": \"camera\", \"allow\": \"guest\"}")).getId();
        print(client.queryPolicy(firstId, "{\"role\": \"admin\"}"));
        print(client.queryPolicy(secondId, "{\"role\": \"guest\"}"));

        for (String deviceID : new String[] {"device-1", "device-2"}) {
            print(client.createTrustScore(deviceID, 0.5f));
            print(client.readTrustScore(deviceID));
            print(client.updateTrustScore(deviceID, 0.8f));
            print(client.readTrustScore(deviceID));
            print(client.deleteTrustScore(deviceID));
        }
        // Reached only when every reply came in time; an exception from print leaves main before
        // this call.
        client.shutdown();
    }

    /**
     * Waits at most five seconds: get throws TimeoutException when no reply comes and
     * ExecutionException when the future completed exceptionally. The reply is returned so a
     * caller can read fields such as the id, and shortDebugString prints it on one line.
     */
    private static <T extends MessageOrBuilder> T print(CompletableFuture<T> future) throws Exception {
        T reply = future.get(5, TimeUnit.SECONDS);
        System.out.println("Reply: " + TextFormat.printer().shortDebugString(reply));
        return reply;
    }
}
