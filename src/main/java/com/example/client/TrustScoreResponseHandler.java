/*
 * Callbacks that GRPCClient's trust score stream calls for each reply action, each given the
 * oldest pending future from its queue together with the server's DeviceMessage.
 */
package com.example.client;

import grpcEratosthenesAPI.GrpcEratosthenesAPI;

import java.util.concurrent.CompletableFuture;

public interface TrustScoreResponseHandler {
    /**
     * Replies are paired with futures only by arrival order, not by device ID.
     */
    void handleCreateTrustScoreResponse(CompletableFuture<GrpcEratosthenesAPI.DeviceMessage> future, GrpcEratosthenesAPI.DeviceMessage response);
    void handleReadTrustScoreResponse(CompletableFuture<GrpcEratosthenesAPI.DeviceMessage> future, GrpcEratosthenesAPI.DeviceMessage response);
    void handleUpdateTrustScoreResponse(CompletableFuture<GrpcEratosthenesAPI.DeviceMessage> future, GrpcEratosthenesAPI.DeviceMessage response);
    void handleDeleteTrustScoreResponse(CompletableFuture<GrpcEratosthenesAPI.DeviceMessage> future, GrpcEratosthenesAPI.DeviceMessage response);
}
