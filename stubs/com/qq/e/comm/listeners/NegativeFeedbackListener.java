// Stand-in for the GDT ad SDK (com.qq.e), which loads no ad here: told when the user's complaint about an ad was accepted.
package com.qq.e.comm.listeners;

public interface NegativeFeedbackListener {

    void onComplainSuccess();
}
