package rpc

typealias RpcStatusException = io.grpc.StatusException
typealias RpcStatusRuntimeException = io.grpc.StatusRuntimeException
typealias RpcHandle = io.grpc.Context.CancellableContext
