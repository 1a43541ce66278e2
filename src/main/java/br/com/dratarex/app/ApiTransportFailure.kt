/*
 * Wraps an IOException, recording the stage and diagnostic id of the transport failure.
 */
package br.com.dratarex.app

import java.io.IOException

class ApiTransportFailure(
    val stage: String,
    val diagnosticId: String,
    cause: IOException,
) : IOException("Falha de transporte", cause)
