// Stand-in for the GDT ad SDK (com.qq.e), which loads no ad here: extra parameters of an ad request.
package com.qq.e.comm.constants;

public class LoadAdParams {
}
