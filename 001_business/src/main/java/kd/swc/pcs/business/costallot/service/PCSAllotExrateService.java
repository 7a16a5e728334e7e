/*
 * Looks up one exchange rate in the bd_exrate records of a given rate table and wraps it in
 * ExchangeRateInfo.
 */
package kd.swc.pcs.business.costallot.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 分摊汇率服务：按汇率表、日期查询两个币别间的汇率
 */
public class PCSAllotExrateService {

    /**
     * 汇率表中原币兑目标币在该日期生效的最新汇率；币别相同为1，找不到为null
     */
    public ExchangeRateInfo getExrate(Long fromCurrencyId, Long toCurrencyId, Date date, long exrateTableId) {
        // Objects.equals treats two nulls as equal, so equal ids, nulls included, return a rate of
        // 1 without a query.
        if (Objects.equals(fromCurrencyId, toCurrencyId)) {
            return new ExchangeRateInfo(BigDecimal.ONE);
        }
        QFilter filter = new QFilter("exratetable", "=", exrateTableId);
        filter.and(new QFilter("sourcecurrency", "=", fromCurrencyId));
        filter.and(new QFilter("targetcurrency", "=", toCurrencyId));
        // With no date, every effective date qualifies, and the sort below then yields the newest
        // rate of all.
        if (date != null) {
            filter.and(new QFilter("effectdate", "<=", date));
        }
        // Sorting by effectdate descending makes queryOne take the newest rate on or before the
        // date: with rates effective on the 1st and the 15th and a date of the 10th, the rate of
        // the 1st is returned.
        DynamicObject exrate = new SWCDataServiceHelper("bd_exrate")
                .queryOne("rate", new QFilter[]{filter}, "effectdate desc");
        return exrate == null ? null : new ExchangeRateInfo(exrate.getBigDecimal("rate"));
    }
}
