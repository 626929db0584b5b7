package app.msgapp.messenger.backup

import android.app.job.JobParameters
import android.app.job.JobService

class CloudBackupJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean = false
    override fun onStopJob(params: JobParameters): Boolean = false
}
