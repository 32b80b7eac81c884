// Part of the stand-in for the Firestore client library: its error type, with gRPC's code names.
package firestore

enum class FirestoreErrorCode {
    OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS, PERMISSION_DENIED,
    RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE, UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS,
    UNAUTHENTICATED,
}

class FirestoreException(message: String?, val code: FirestoreErrorCode, cause: Throwable? = null) : Exception(message, cause)
