package com.example.client;

import grpcEratosthenesAPI.GrpcEratosthenesAPI;

import java.util.concurrent.CompletableFuture;

/**
 * Callback target for replies on the policy stream. Each method receives the pending future
 * that was polled for this reply and is responsible for completing it; a future left incomplete
 * blocks its caller indefinitely.
 */
public interface PolicyResponseHandler {
    /**
     * Add and query replies share the PolicyMessage type, so only the method called tells them
     * apart.
     */
    void handleAddPolicyResponse(CompletableFuture<GrpcEratosthenesAPI.PolicyMessage> future, GrpcEratosthenesAPI.PolicyMessage response);
    void handleQueryPolicyResponse(CompletableFuture<GrpcEratosthenesAPI.PolicyMessage> future, GrpcEratosthenesAPI.PolicyMessage response);
}
