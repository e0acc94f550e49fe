/*
 * Orders cloud backups newest first by comparing the millisecond values of their date fields, so a
 * raw Comparator sort puts recent backups at the front.
 */
package com.velnenor.xperiatransfermobile.communication.transfer.service;

import com.velnenor.xperiatransfer.libsics.SiCSCloudBackup;

import java.util.Comparator;

class BackupDateComparator implements Comparator {
    final ICloudConnectionService.SessionRunnerTask sessionRunnerTask;

    BackupDateComparator(ICloudConnectionService.SessionRunnerTask sessionRunnerTask) {
        this.sessionRunnerTask = sessionRunnerTask;
    }

    @Override
    public int compare(Object left, Object right) {
        return compareByDate((SiCSCloudBackup) left, (SiCSCloudBackup) right);
    }

    public int compareByDate(SiCSCloudBackup a, SiCSCloudBackup b) {
        // A later time sorts first: backups at 2000 ms and 1000 ms give -1, so the 2000 ms backup
        // comes before; equal times give 0.
        if (a.date.getTime() > b.date.getTime())
            return -1;
        else if (a.date.getTime() == b.date.getTime())
            return 0;

        return 1;
    }
}
