/*
 * Converts a gRPC Status to a FirestoreException with the same-named code, keeping its description
 * and cause.
 */
package errors

import firestore.FirestoreErrorCode
import firestore.FirestoreException
import io.grpc.Status

object StatusErrors {
    fun toException(status: Status) =
        FirestoreException(status.description, FirestoreErrorCode.valueOf(status.code.name), status.cause)
}
