/*
 * Holds one item's label, aum value, percentage and colour int, all set together by the single
 * constructor.
 */
package com.fenvora.finnsys.model

class AumModel {
    var item: String;
    var aum: Double;
    var percent: Double;
    var color: Int;

    constructor(item: String, aum: Double, percent: Double, color: Int) {
        this.item = item;
        this.aum = aum;
        this.percent = percent;
        this.color = color;
    }
}
