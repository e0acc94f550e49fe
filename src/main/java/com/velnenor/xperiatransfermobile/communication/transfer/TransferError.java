package com.velnenor.xperiatransfermobile.communication.transfer;

/**
 * Describes error cases that can occur during data transfer.
 */
public class TransferError implements TransferEvent {
    private TransferErrorType errorType;
    @SuppressWarnings("unused")
    private Object detail;
    /**
     * The types of transfer errors.
     */
    public enum TransferErrorType {
        NOT_ENOUGH_SPACE,
        CONNECTION_INTERRUPTED,
        TRANSFER_CANCELLED,
        INVALID_PROTOCOL_VERSION
    }

    /**
     * Create transfer error object with given type of error.
     *
     * @param errorType type of transfer error.
     * @param detail    details related to this error.
     */
    public TransferError(TransferErrorType errorType, Object detail) {
        // Neither argument is checked. detail is stored but not exposed, so listeners only see
        // errorType. TransferController passes a null detail.
        this.errorType = errorType;
        this.detail = detail;
    }

    /**
     * @return the transfer error type
     */
    public TransferErrorType getErrorType() {
        return errorType;
    }
}
