// Stand-in for the host platform: an exchange rate found in a rate table.
package kd.swc.hsbp.business.exchangerate;

import java.io.Serializable;
import java.math.BigDecimal;

public class ExchangeRateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private BigDecimal exchangeRate;

    public ExchangeRateInfo() {
    }

    public ExchangeRateInfo(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }
}
