/*
 * Supplies fixed lists of TempData.Matter entries, one builder per named set, each returning a
 * fresh ArrayList that callers can modify without affecting later calls. Every entry is built from
 * literal integers, with seven, six or five constructor arguments depending on the set. In all
 * sets the first two numbers of an entry rise from one entry to the next, and neighbouring ranges
 * usually overlap, touch end to start, or leave a small gap. Apart from one set noted below, the
 * last argument counts up from 0 in list order.
 */
package com.zendeza.cykj.utli

import com.zendeza.editor.bean.TempData

object TempTimeUtil {
    fun shuye_220613():ArrayList<TempData.Matter>{
        val list = arrayListOf<TempData.Matter>()
        // Each range is 3000 long except the first (4000) and last (3040); consecutive ranges
        // overlap by 1000, e.g. 0–4000 and 3000–6000.
        list.add(TempData.Matter(0 , 4000, 480, 700, 120, 230, 0))
        list.add(TempData.Matter(3000 , 6000, 480, 700, 120, 230,1))
        list.add(TempData.Matter(5000 , 8000, 480, 700, 120, 230,2))
        list.add(TempData.Matter(7000 , 10000, 480, 700, 120, 230,3))
        list.add(TempData.Matter(9000 , 12000, 480, 700, 120, 230,4))
        list.add(TempData.Matter(11000 , 14000, 480, 700, 120, 230,5))
        list.add(TempData.Matter(13000 , 16040,480, 700, 120, 230,6))
        return list
    }

    fun aiqing_220613():ArrayList<TempData.Matter>{
        val list = arrayListOf<TempData.Matter>()
        // Same layout as shuye_220613 with every start shifted by 720 and different remaining
        // values, so overlaps shrink to 280, e.g. 720–4000 and 3720–6000.
        list.add(TempData.Matter(720 , 4000, 530, 610, 95, 310, 0))
        list.add(TempData.Matter(3720 , 6000, 530, 610, 95, 310,1))
        list.add(TempData.Matter(5720 , 8000, 530, 610, 95, 310,2))
        list.add(TempData.Matter(7720 , 10000, 530, 610, 95, 310,3))
        list.add(TempData.Matter(9720 , 12000, 530, 610, 95, 310,4))
        list.add(TempData.Matter(11720 , 14000, 530, 610, 95, 310,5))
        list.add(TempData.Matter(13720 , 16040, 530, 610, 95, 310,6))
        return list
    }

    fun shouhui_220613():ArrayList<TempData.Matter>{
        val list = arrayListOf<TempData.Matter>()
        // Five-argument entries whose ranges touch exactly, each end equal to the next start:
        // 520–3520, 3520–6520, and so on.
        list.add(TempData.Matter(520 , 3520, 554, 727, 0))
        list.add(TempData.Matter(3520 , 6520, 554, 727,1))
        list.add(TempData.Matter(6520 , 9520, 554, 727,2))
        list.add(TempData.Matter(9520 , 12520, 554, 727,3))
        list.add(TempData.Matter(12520 , 15100, 554, 727,4))
        return list
    }


    fun chengzhang_220613():ArrayList<TempData.Matter>{
        val list = arrayListOf<TempData.Matter>()
        // Eight entries with alternating starts: 3000, 4520, 6000, 7520 and so on, each range
        // about 2000 long, so every pair of neighbours overlaps by roughly 500.
        list.add(TempData.Matter(3000 , 5040, 490, 726, 115, 280, 0))
        list.add(TempData.Matter(4520 , 6520, 490, 726, 115, 280,1))
        list.add(TempData.Matter(6000 , 8040, 490, 726, 115, 280,2))
        list.add(TempData.Matter(7520 , 9520, 490, 726, 115, 280,3))
        list.add(TempData.Matter(9000 , 11040, 490, 726, 115, 280,4))
        list.add(TempData.Matter(10520 , 12520, 490, 726, 115, 280,5))
        list.add(TempData.Matter(12000 , 14040, 490, 726, 115, 280,6))
        list.add(TempData.Matter(13500 , 15520, 490, 726, 115, 280,7))
        return list
    }

    fun qingxin_220613():ArrayList<TempData.Matter>{
        val list = arrayListOf<TempData.Matter>()
        // Ranges are 3520 long, except the last at 2580, and step by 3000, so neighbours overlap
        // by 520.
        list.add(TempData.Matter(520 , 4040, 442, 652, 208, 409, 0))
        list.add(TempData.Matter(3520 , 7040, 442, 652, 208, 409, 1))
        list.add(TempData.Matter(6520 , 10040, 442, 652, 208, 409, 2))
        list.add(TempData.Matter(9520 , 13040, 442, 652, 208, 409, 3))
        list.add(TempData.Matter(12520 , 15100, 442, 652, 208, 409, 4))
        return list
    }

    fun xiari_220609():ArrayList<TempData.Matter>{
        val list = arrayListOf<TempData.Matter>()
        // Ranges step by 2500 and overlap by 500, except the last, which starts 2000 after the one
        // before and overlaps it by 1000.
        list.add(TempData.Matter(0 , 3000, 510, 610, 105, 260, 0))
        list.add(TempData.Matter(2500 , 5500, 510, 610, 105, 260, 1))
        list.add(TempData.Matter(5000 , 8000, 510, 610, 105, 260, 2))
        list.add(TempData.Matter(7500 , 10500, 510, 610, 105, 260, 3))
        list.add(TempData.Matter(10000 , 13000, 510, 610, 105, 260, 4))
        list.add(TempData.Matter(12000 , 15100, 510, 610, 105, 260, 5))
        return list
    }

    fun dongfangmei_220602():ArrayList<TempData.Matter>{
        val list = arrayListOf<TempData.Matter>()
        // Only two entries, overlapping by 400: 6000–11000 and 10600–15100.
        list.add(TempData.Matter(6000 , 11000, 540, 795, 90, 265, 0))
        list.add(TempData.Matter(10600 , 15100, 540, 795, 90, 265,1))
        return list
    }

    fun shenghuosuipian_220609():ArrayList<TempData.Matter>{
        val list = arrayListOf<TempData.Matter>()
        // Same timing as xiari_220609, differing only in the four numbers after the range.
        list.add(TempData.Matter(0 , 3000, 590, 600, 65, 120, 0))
        list.add(TempData.Matter(2500 , 5500, 590, 600, 65, 120, 1))
        list.add(TempData.Matter(5000 , 8000, 590, 600, 65, 120, 2))
        list.add(TempData.Matter(7500 , 10500, 590, 600, 65, 120, 3))
        list.add(TempData.Matter(10000 , 13000, 590, 600, 65, 120, 4))
        list.add(TempData.Matter(12000 , 15100,590, 600, 65, 120, 5))
        return list
    }

    fun jinriyouji_220609():ArrayList<TempData.Matter>{
        val list = arrayListOf<TempData.Matter>()
        // Same timing again as xiari_220609, with its own remaining values.
        list.add(TempData.Matter(0 , 3000, 650, 690, 35, 300, 0))
        list.add(TempData.Matter(2500 , 5500, 650, 690, 35, 300,1))
        list.add(TempData.Matter(5000 , 8000, 650, 690, 35, 300,2))
        list.add(TempData.Matter(7500 , 10500, 650, 690, 35, 300,3))
        list.add(TempData.Matter(10000 , 13000, 650, 690, 35, 300,4))
        list.add(TempData.Matter(12000 , 15100,650, 690, 35, 300,5))
        return list
    }

    fun xiantian_220608():ArrayList<TempData.Matter>{
        val list = arrayListOf<TempData.Matter>()
        // Ranges do not overlap: each start sits one above the previous end, e.g. 5000 then 5001.
        list.add(TempData.Matter(0 , 5000, 690, 910, 30, 200, 0))
        list.add(TempData.Matter(5001 , 10001, 690, 910, 30, 200, 1))
        list.add(TempData.Matter(10002 , 15000, 690, 910, 30, 200, 2))
        return list
    }

    fun juanzhou_220602():ArrayList<TempData.Matter>{
        val list = arrayListOf<TempData.Matter>()
        // Five-argument entries whose ranges overlap by 400: 2000–6400, then 6000–8400, then
        // 8000–10000.
        list.add(TempData.Matter(2000 , 6400, 864, 1280, 0))
        list.add(TempData.Matter(6000 , 8400, 864, 1280,1))
        list.add(TempData.Matter(8000 , 10000, 864, 1280, 2))
        return list
    }

    fun qixi():ArrayList<TempData.Matter>{
        val list = arrayListOf<TempData.Matter>()
        // A single entry, so callers get a list of size one.
        list.add(TempData.Matter(8080 , 13800, 530, 600, 95, 240, 0))
        return list
    }

    fun qipaosanjiao():ArrayList<TempData.Matter>{
        val list = arrayListOf<TempData.Matter>()
        // Each range is 4000 long, except the last at 4100, and starts 3600 after the previous
        // one, so neighbours overlap by 400.
        list.add(TempData.Matter(0 , 4000, 720, 1280, 0))
        list.add(TempData.Matter(3600 , 7600, 720, 1280,1))
        list.add(TempData.Matter(7200 , 11200, 720, 1280, 2))
        list.add(TempData.Matter(10800 , 14800, 720, 1280, 3))
        list.add(TempData.Matter(14400 , 18400, 720, 1280, 4))
        list.add(TempData.Matter(18000 , 22000, 720, 1280, 5))
        list.add(TempData.Matter(21600 , 25600, 720, 1280, 6))
        list.add(TempData.Matter(25200 , 29300, 720, 1280, 7))
        return list
    }

    fun shupinghudie():ArrayList<TempData.Matter>{
        val list = arrayListOf<TempData.Matter>()
        // Starts step by 3200 to 4700 and neighbours overlap by 300, e.g. 0–5000 and 4700–8600.
        list.add(TempData.Matter(0 , 5000, 720, 1280, 0))
        list.add(TempData.Matter(4700 , 8600, 720, 1280,1))
        list.add(TempData.Matter(8300 , 12400, 720, 1280, 2))
        list.add(TempData.Matter(11900 , 15800, 720, 1280, 3))
        list.add(TempData.Matter(15500 , 20100, 720, 1280, 4))
        return list
    }

    fun gaojilvjing():ArrayList<TempData.Matter>{
        val list = arrayListOf<TempData.Matter>()
        // Two entries separated by a gap of 2: 0–5300 and 5302–9800.
        list.add(TempData.Matter(0 , 5300, 720, 1280, 0))
        list.add(TempData.Matter(5302 , 9800, 720, 1280,1))
        return list
    }

    fun donggankadian():ArrayList<TempData.Matter>{
        val list = arrayListOf<TempData.Matter>()
        // Six-argument entries; after the first range, most ranges are 500 long and separated by
        // gaps of 10, though 3220–3720 and 3720–4220 touch. The last arguments run 0 to 6 and then
        // continue at 10 through 16 rather than forming one unbroken sequence.
        list.add(TempData.Matter(0 , 2700, 720, 934, 173, 0))
        list.add(TempData.Matter(2710 , 3210, 720, 934, 173,1))
        list.add(TempData.Matter(3220 , 3720, 720, 934, 173, 2))
        list.add(TempData.Matter(3720 , 4220, 720, 934, 173, 3))
        list.add(TempData.Matter(4230 , 4730, 720, 934, 173, 4))
        list.add(TempData.Matter(4740 , 5240, 720, 934, 173, 5))
        list.add(TempData.Matter(5250 , 5750, 720, 934, 173, 6))
        list.add(TempData.Matter(5760 , 6260, 720, 934, 173, 10))
        list.add(TempData.Matter(6270 , 6770, 720, 934, 173, 11))
        list.add(TempData.Matter(6780 , 7270, 720, 934, 173, 12))
        list.add(TempData.Matter(7280 , 7780, 720, 934, 173, 13))
        list.add(TempData.Matter(7790 , 8290, 720, 934, 173, 14))
        list.add(TempData.Matter(8300 , 8800, 720, 934, 173,15))
        list.add(TempData.Matter(8810 , 9420, 720, 934, 173, 16))
        return list
    }

    fun bufushiguang():ArrayList<TempData.Matter>{
        val list = arrayListOf<TempData.Matter>()
        // Most ranges are 1100 or 1200 long with gaps of 10 between them, but 3630–4830 and
        // 4830–5930 touch; the last runs to 9900.
        list.add(TempData.Matter(0 , 1300, 720, 934, 173, 0))
        list.add(TempData.Matter(1310 , 2410, 720, 934, 173,1))
        list.add(TempData.Matter(2420 , 3620, 720, 934, 173, 2))
        list.add(TempData.Matter(3630 , 4830, 720, 934, 173, 3))
        list.add(TempData.Matter(4830 , 5930, 720, 934, 173, 4))
        list.add(TempData.Matter(5940 , 7140, 720, 934, 173, 5))
        list.add(TempData.Matter(7150 , 8250, 720, 934, 173, 6))
        list.add(TempData.Matter(8260 , 9900, 720, 934, 173, 7))
        return list
    }

    fun qiangsheng():ArrayList<TempData.Matter>{
        val list = arrayListOf<TempData.Matter>()
        // Ranges are 1500 long after a first one of 1400 and a last one of 1620, separated by a
        // gap of 20 once and by 10 thereafter.
        list.add(TempData.Matter(0 , 1400, 720, 1280, 0))
        list.add(TempData.Matter(1420 , 2920, 720, 1280,1))
        list.add(TempData.Matter(2930 , 4430, 720, 1280, 2))
        list.add(TempData.Matter(4440 , 5940, 720, 1280, 3))
        list.add(TempData.Matter(5950 , 7450, 720, 1280, 4))
        list.add(TempData.Matter(7460 , 8960, 720, 1280, 5))
        list.add(TempData.Matter(8970 , 10470, 720, 1280, 6))
        list.add(TempData.Matter(10480 , 12100, 720, 1280, 7))
        return list
    }
}
