// Stand-in for the GDT ad SDK (com.qq.e), which loads no ad here: asks the user before an ad's app download.
package com.qq.e.comm.compliance;

public interface DownloadConfirmListener {
}
