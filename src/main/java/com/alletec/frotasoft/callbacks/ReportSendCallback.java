package com.alletec.frotasoft.callbacks;

import com.alletec.frotasoft.models.ReportJob;

/**
 * Takes the login result (null unless Status is OK), the Status, the error type or notification
 * subject, and the error or notification message.
 */
public interface ReportSendCallback {
    void onLoginResult(ReportJob reportJob, String status, String errorType, String errorMessage);
}
