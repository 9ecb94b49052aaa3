package com.alletec.frotasoft.callbacks;

import com.alletec.frotasoft.models.ReportJob;

/**
 * Takes the report job to send, a start and end date, and the destination email.
 */
public interface ReportSendCallback {
    void send(ReportJob reportJob, String startDate, String endDate, String email);
}
