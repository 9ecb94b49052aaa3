/*
 * A single callback that hands over a loaded list of report items.
 */
package com.alletec.frotasoft.callbacks;

import com.alletec.frotasoft.models.ReportItem;

import java.util.ArrayList;

public interface ReportItemsCallback {
    void onReportItems(ArrayList<ReportItem> reportItems);
}
