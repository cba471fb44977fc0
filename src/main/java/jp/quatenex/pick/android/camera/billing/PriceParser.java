/*
 * Turns a store price string such as "R$ 4,99" into a currency code and a numeric amount. The
 * constructor splits the text into a symbol and a number with StringChunk, then tries each
 * PriceTemplate in list order. The first template whose symbol matches and whose number parses
 * wins, and country hints can swap its currency code. If no template matches and hints or a
 * default locale exist, the symbol is looked up in a symbol-to-Locale map and parsed with that
 * locale's formats. Results start as USD and 1, and any failure is kept for hasExpceptionRaised.
 */
package jp.quatenex.pick.android.camera.billing;

import android.text.TextUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.quatenex.android.commons.lang.LogObject;

public class PriceParser {
    private static final LogObject LOG = BillingUtil.LOG;
    
    private static final String DEFAULT_CURRENCY_CODE = "USD";
    /**
     * Returned by getAmount when nothing parses. It is also returned when no template matches and
     * both hints and default locale are null; in that case no exception is recorded either.
     */
    private static final Number DEFAULT_AMOUNT = 1;

    /**
     * Symbol map shared by all parsers built with useNewCurrencySymbolMap false. It is built once,
     * from the hints and default locale of the first such caller, and reused afterwards whatever
     * hints later callers pass.
     */
    private static volatile Map<String, Locale> sCurrencySymbolLocaleMap;
    
    private final String price;
    private String currencyCode = DEFAULT_CURRENCY_CODE;
    private Number amount = DEFAULT_AMOUNT;
    /**
     * Holds the last failure only; a later fallback may still set amount, so a non-null exception
     * does not mean amount is still the default.
     */
    private Exception exception;

    public PriceParser(String price) {
        this.price = price;
    }

    /**
     * Uses the shared, cached symbol map.
     */
    public PriceParser(String price, String[] countryHints, Locale defaultLocale) {
        this(price, countryHints, defaultLocale, false);
    }

    /**
     * An empty or null price records an IllegalArgumentException and keeps the defaults.
     * StringChunk is built outside any try block, so a non-empty price with no digit throws out of
     * this constructor.
     */
    public PriceParser(String price, String[] countryHints, Locale defaultLocale, boolean useNewCurrencySymbolMap) {
        this(price);
        if (TextUtils.isEmpty(price)) {
            setException(new IllegalArgumentException("Price can't be empty."));
        } else {
            parseInternal(price, countryHints, defaultLocale, useNewCurrencySymbolMap);
        }
    }
    
    /**
     * Takes known values without parsing; price stays null, which toString then shows.
     */
    public PriceParser(String currencyCode, Number amount) {
        this(null);
        this.currencyCode = currencyCode;
        this.amount = amount;
    }
    
    public String getCurrencyCode() {
        return currencyCode;
    }
    
    public Number getAmount() {
        return amount;
    }
    
    /**
     * True once setException has run, even when a fallback later produced an amount.
     */
    public boolean hasExpceptionRaised() {
        return exception != null;
    }
    
    /**
     * Compares only amount and currency code, and needs both to be non-null on this side. Amounts
     * use Number.equals, and NumberFormat.parse yields a Long for whole values and a Double
     * otherwise, so Long 5 and Double 5.0 are unequal.
     */
    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if (o instanceof PriceParser && amount != null && currencyCode != null) {
            PriceParser that = (PriceParser) o;
            if (that.amount.equals(amount) && that.currencyCode.equals(currencyCode)) {
                equal = true;
            }
        }
        return equal;
    }
    
    /**
     * Step 1 is the template table; the numbered comments below mark steps 2 and 3. With no
     * template match and both countryHint and defaultLocale null, the defaults stay and no
     * exception is set.
     */
    private void parseInternal(String priceString, String[] countryHint, Locale defaultLocale, boolean useNewCurrencySymbolMap) {
        final StringChunk sc = new StringChunk(priceString);
        
        if (parseWithTemplates(sc, countryHint)) {
            LOG.debug("PriceParser table matched");
            return;
        }

        if (countryHint != null || defaultLocale != null) {
            // 2. Locale-based Parsing with symbol-based guessing
            final Map<String, Locale> map;
            if (useNewCurrencySymbolMap) {
                map = makeCurrencySymbolLocaleMap(countryHint, defaultLocale);
            } else {
                map = getCurrencySymbolLocaleMap(countryHint, defaultLocale);
            }

            // The symbol exactly as StringChunk cut it is the key. A miss gives a null locale,
            // Currency.getInstance(null) then throws, and control goes to step 3.
            String currencyPart = sc.symbol;
            Locale localeHint = map.get(currencyPart);
            LOG.debug("PriceParser symbol matching=" + currencyPart + "->" + localeHint);
            try {
                // currencyCode is set before the parse, so if parsing the whole string fails, this
                // locale's code is kept while amount comes from step 3.
                currencyCode = Currency.getInstance(localeHint).getCurrencyCode();
                // Parses the full original string, symbol included, with the locale's currency
                // format.
                amount = NumberFormat.getCurrencyInstance(localeHint).parse(priceString);
                LOG.debug("PriceParser parsed result1=" + this);
            } catch (Exception e) {
                // Recorded even when step 3 then succeeds.
                setException(e);
                
                // 3. Locale-based Parsing with default locale hint-based guessing
                try {
                    // Only the number part is parsed here, and currencyCode keeps whatever step 2
                    // or the default left. A null defaultLocale makes this throw; the exception is
                    // caught below.
                    amount = NumberFormat.getNumberInstance(defaultLocale).parse(sc.number);
                    LOG.debug("PriceParser parsed result2=" + this);
                } catch (Exception e2) {
                    setException(e2);
                }
            }
            
        }
    }
    
    /**
     * Templates are tried in TEMPLATE_LIST order. One whose number fails to parse is skipped, so
     * amount and currencyCode change only on a successful parse. Example: "99 kr" with hints
     * {"se"} matches the kr template, "99" parses to 99, and "SE" maps the code from DKK to SEK.
     */
    private boolean parseWithTemplates(StringChunk sc, String[] countryHint) {
        boolean matched = false;
        for (PriceTemplate template: PriceTemplate.TEMPLATE_LIST) {
            if (template.isMatched(sc)) {
                String number = template.getDotConverted(sc.number);

                try {
                    // After getDotConverted the decimal mark is '.', so the US format reads it. A
                    // comma left in the text is read as grouping: "A$1,299.00" has a null dot and
                    // parses to 1299.
                    amount = NumberFormat.getInstance(Locale.US).parse(number);
                    currencyCode = template.currencyCode;
                    LOG.debug("Template matched1 " + sc.symbol + " to " + currencyCode);

                    if (countryHint != null && template.countryToCurrencyCodeMap != null) {
                        for (String ch: countryHint) {
                            // Hints are upper-cased because the table keys are upper case. The
                            // first hint in array order that has an entry wins.
                            String matchedCurrencyCode = template.countryToCurrencyCodeMap.get(ch.toUpperCase());
                            if (matchedCurrencyCode != null) {
                                //テンプレート上の通貨コードのリストの中から
                                //ヒントに一致した国の通貨コードへ置き換える
                                currencyCode = matchedCurrencyCode;
                                LOG.debug("Template matched2 " + sc.symbol + " to " + currencyCode + " country=" + ch);
                                break;
                            }
                        }
                    }

                    matched = true;
                    break;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }        
        return matched;
    }

    private void setException(Exception e) {
        LOG.warn("setException", e);
        this.exception = e;
    }
    
    @Override
    public String toString() {
        return price + " = currencyCode:" + currencyCode + ", amount:" + amount + ", e=" + exception;
    }
    
    /**
     * CurrencyInstance 取得のための手間のかかる作業を先に済ませておくのが目的。
     */
    private static Map<String, Locale> getCurrencySymbolLocaleMap(String[] countryHint, Locale defaultLocale) {
        // Double-checked build: the second null test inside the lock stops two threads that both
        // saw null from each building a map.
        if (sCurrencySymbolLocaleMap == null) {
            synchronized (PriceParser.class) {
                if (sCurrencySymbolLocaleMap == null) {
                    sCurrencySymbolLocaleMap = makeCurrencySymbolLocaleMap(countryHint, defaultLocale);
                }
            }
        }
        return sCurrencySymbolLocaleMap;
    }

    /**
     * @return true when put done
     */
    private static boolean putMapIfEmpty(Map<String, Locale> map, String currencySymbol, Locale locale) {
        // The first locale stored for a symbol is kept; a key mapped to a null value counts as
        // empty.
        Locale previousValue = map.get(currencySymbol);
        if (previousValue == null) {
            map.put(currencySymbol, locale);
            return true;
        } else {
            return false;
        }
    }
    
    private static boolean putMapAfterCompare(Map<String, Locale> map, String currencySymbol, Locale locale, LocaleCountryComparator localeComparator) {
        // Replaces an entry only when the new locale's country ranks strictly earlier in the
        // hints, so ties keep the first stored locale. With hints {"kr","us"}, a US locale (rank
        // 1) replaces one whose country is not in the hints (rank 2), but not a KR one (rank 0).
        Locale previousValue = map.get(currencySymbol);
        if (previousValue == null || localeComparator.compare(locale, previousValue) < 0) {
            map.put(currencySymbol, locale);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Gives "" when the locale is null or has no currency, because Currency.getInstance throws and
     * the catch leaves currency null.
     */
    private static String getIso4271SymbolFromLocale(Locale locale) {
        Currency currency = null;
        try {
            currency = Currency.getInstance(locale);
        } catch (RuntimeException e) {
        }
        return getIso4271SymbolFromCurrency(currency);
    }
    
    /**
     * Taking the symbol in English gives every locale of one currency the same key form.
     */
    private static String getIso4271SymbolFromCurrency(Currency currency) {
        String iso4271Symbol = "";
        if (currency == null) {
            return iso4271Symbol;
        }
        
        // return currency symbol of English locale.
        iso4271Symbol = currency.getSymbol(Locale.ENGLISH);
        return iso4271Symbol;
    }
    
    /**
     * English symbols go in only through putMapIfEmpty. When several currencies share an English
     * symbol, the first locale inserted keeps it: the default locale first, then the order of
     * Locale.getAvailableLocales. With a null defaultLocale its key is "" with a null value, and
     * every getSymbol(defaultLocale) below throws and is skipped.
     */
    private static Map<String, Locale> makeCurrencySymbolLocaleMap(String[] countryHint, Locale defaultLocale) {
        Map<String, Locale> map = new HashMap<String, Locale>();
        
        String defaultLocaleSymbol = getIso4271SymbolFromLocale(defaultLocale);
        putMapIfEmpty(map, defaultLocaleSymbol, defaultLocale);

        // 각 locale 의 통화 기호를 영어, default locale, 해당 locale 기준으로 map 에 저장한다.
        // 같은 기호가 여러 locale 에 해당하면 country hint 순서가 앞선 locale 을 우선한다.
        final LocaleCountryComparator localeComparator = new LocaleCountryComparator(countryHint);
        
        for (Locale locale: Locale.getAvailableLocales()) {
            Currency currency;
            try {
                currency = Currency.getInstance(locale);
                // From here on defaultLocaleSymbol holds this locale's English symbol, not the
                // default locale's.
                defaultLocaleSymbol = getIso4271SymbolFromCurrency(currency);
            } catch (Exception ignore) {
                // Locales whose currency can't be resolved are skipped, for example locales
                // without a country.
                continue;
            }
            
            putMapIfEmpty(map, defaultLocaleSymbol, locale);
            
            try {
                // Skipped when equal to the English symbol, so only distinct local spellings reach
                // the comparator.
                String symbolFromDefaultLocale = currency.getSymbol(defaultLocale);
                if (!defaultLocaleSymbol.equals(symbolFromDefaultLocale)) {
                    putMapAfterCompare(map, symbolFromDefaultLocale, locale, localeComparator);
                }
            } catch (Throwable ignore) {
            }
            
            try {
                String symbolFromLocale = currency.getSymbol(locale);
                if (!defaultLocaleSymbol.equals(symbolFromLocale)) {
                    putMapAfterCompare(map, symbolFromLocale, locale, localeComparator);
                }
            } catch (Throwable ignore) {
            }
        }
        
        return map;
    }
    
    /**
     * Splits a price into a symbol run and a number, depending on whether it starts with a digit.
     * "R$ 4,99" gives symbol "R$", number "4,99" and isFirst true. "99 kr" gives symbol "kr" and
     * number "99". A space ends the symbol, and characters between the symbol and the digits are
     * dropped.
     */
    private static class StringChunk {
        final String symbol;
        final String number;
        final boolean isFirst;
        
        public StringChunk (String priceString) {
            
            if (!Character.isDigit(priceString.charAt(0))) {
                isFirst = true;
                int e = 0;
                
                while (isLetter(priceString.charAt(e)))
                    e++;
                
                symbol = priceString.substring(0, e);
                
                while (!Character.isDigit(priceString.charAt(e)))
                    e++;
            
                // The number runs to the end of the string, so any text after the digits stays in
                // it.
                number = priceString.substring(e, priceString.length());
                
            } else {
                isFirst = false;
                int e = priceString.length() - 1;
                
                while (isLetter(priceString.charAt(e)))
                    e--;
                
                symbol = priceString.substring(e + 1, priceString.length()); 
                
                while (!Character.isDigit(priceString.charAt(e)))
                    e--;
                
                // The number is everything from the start through the last digit.
                number = priceString.substring(0, e + 1);
            }
        }

        /**
         * Any non-digit, non-space character counts, so '$' and '.' are part of a symbol and "Rs."
         * keeps its dot.
         */
        private static boolean isLetter(char ch) {
            return !Character.isDigit(ch) && !Character.isSpaceChar(ch);
        }
    }
    
    /**
     * Each entry pairs an exact symbol with a decimal-mark regex and a currency code, and may add
     * country overrides. Every entry here is built with position 0, so only the symbol decides a
     * match. One-argument entries use the code itself as symbol, so "CHF 5.00" matches "CHF" and
     * parses to 5.
     */
    private static class PriceTemplate {
        
        static final PriceTemplate[] TEMPLATE_LIST;
        
        static {
            TEMPLATE_LIST = new PriceTemplate[] {
                    // US$はUSだけど他の$は多様
                    new PriceTemplate("$", ",", "USD").put("US", "USD").put("AU", "AUD").put("NZ", "NZD").put("HK", "HKD")
                    .put("CA", "CAD").put("SG", "SGD").put("TW", "TWD").put("MX", "MXN"),
                    new PriceTemplate("US$", ",", "USD"),
                    new PriceTemplate("A$", null, "AUD"),
                    new PriceTemplate("NZ$", null, "NZD"),
                    new PriceTemplate("HK$", null, "HKD"),
                    new PriceTemplate("C$", null, "CAD"),
                    new PriceTemplate("S$", null, "SGD"),
                    new PriceTemplate("NT$", null, "TWD"),
                    
                    new PriceTemplate("MX$", null, "MXN"),
                    new PriceTemplate("R$", ",", "BRL"),
                    
                    // JPY
                    new PriceTemplate("\u00a5", null, "JPY"),
                    new PriceTemplate("\uffe5", null, "JPY"),
                    new PriceTemplate("JP\u00a5", null, "JPY"),
                    new PriceTemplate("\u00a5JP", null, "JPY"),
                    
                    // EURO
                    new PriceTemplate("\u20ac", ",", "EUR"),
                    
                    // GBP
                    new PriceTemplate("\u00a3", null, "GBP"),
                    
                    // BAHT
                    new PriceTemplate("\u0e3f", null, "THB"),
                    
                    // kr
                    new PriceTemplate("kr", "[,:]", "DKK").put("DK", "DKK").put("NO", "NOK").put("SE", "SEK"),
                    
                    // PHP
                    new PriceTemplate("Php", null, "PHP"),
                    
                    // KRW
                    new PriceTemplate("\u20a9", null, "KRW"),
                    
                    // RUB
                    new PriceTemplate("\u0440\u0443\u0431.", ",", "RUB"),
                    
                    // ILS
                    new PriceTemplate("\u20aa", null, "ILS"),
                    
                    // CZK
                    new PriceTemplate("K\u010d", ",", "CZK"),
                    
                    // PLN
                    new PriceTemplate("z\u0142", ",", "PLN"),
                    
                    // XAF
                    new PriceTemplate("CFA", null, "XAF"),
                    
                    // UAH
                    new PriceTemplate("\u20b4", ",", "UAH"),
                    
                    // BGN
                    new PriceTemplate("\u043b\u0432.", ",", "BGN"),
                    
                    // LTL
                    new PriceTemplate("Lt", ",", "LTL"),
                    
                    // HUF
                    new PriceTemplate("Ft", null, "HUF"),
                    
                    // ARS
                    new PriceTemplate("AR$", null, "ARS"),
                    
                    // LVL
                    new PriceTemplate("Ls", ",", "LVL"),
                    
                    // ZAR
                    new PriceTemplate("R", ",", "ZAR"),
                    
                    // INR
                    new PriceTemplate("\u20a8", null, "INR").put("IN", "INR").put("MU", "MUR")
                    .put("NP", "NPR").put("PK", "PKR").put("SC", "SCR").put("LK", "LKR").put("BT", "INR"),
                    new PriceTemplate("Rs.", null, "INR").put("IN", "INR").put("MU", "MUR")
                    .put("NP", "NPR").put("PK", "PKR").put("SC", "SCR").put("LK", "LKR").put("BT", "INR"),
                    
                    new PriceTemplate("\u0e27\u0e2d\u0e19\u0e40\u0e01\u0e32\u0e2b\u0e25\u0e35\u0e43\u0e15\u0e49", null, "KRW"),
                    new PriceTemplate("\u97d3\u5143", null, "KRW"),
                    
                    new PriceTemplate("EUR", ",", "EUR"),
                    new PriceTemplate("USD", ",", "USD"),
                    new PriceTemplate("NOK"),
                    new PriceTemplate("NZD"),
                    new PriceTemplate("KRW"),
                    new PriceTemplate("DKK"),
                    new PriceTemplate("RUB"),
                    new PriceTemplate("MXN"),
                    new PriceTemplate("BRL"),
                    new PriceTemplate("SEK"),
                    new PriceTemplate("CHF"),
                    new PriceTemplate("SGD"),
                    new PriceTemplate("GBP"),
                    new PriceTemplate("AUD"),
                    new PriceTemplate("ILS"),
                    new PriceTemplate("INR"),
                    new PriceTemplate("JPY"),
                    new PriceTemplate("CZK"),
                    new PriceTemplate("CAD"),
                    new PriceTemplate("PLN"),
                    new PriceTemplate("HKD"),
                    new PriceTemplate("BND"),
                    new PriceTemplate("TWD"),
                    new PriceTemplate("RON", ","),
                    new PriceTemplate("KES"),
                    new PriceTemplate("NIO"),
            };
        }
        
        private final String symbol;
        private final int symbolPosition;
        private final String dot;
        private final String currencyCode;
        /**
         * Stays null unless put was called; parseWithTemplates checks for that.
         */
        private Map<String, String> countryToCurrencyCodeMap;

        PriceTemplate(String symbol) {
            this(symbol, 0, null, symbol);
        }
        
        PriceTemplate(String symbol, String dot) {
            this(symbol, 0, dot, symbol);
        }
        
        PriceTemplate(String symbol, String dot, String currencyCode) {
            this(symbol, 0, dot, currencyCode);
        }
        
        PriceTemplate(String symbol, int pos, String dot, String currencyCode) {
            this.symbol = symbol;
            symbolPosition = pos;
            this.dot = dot;
            this.currencyCode = currencyCode;
        }

        /**
         * Returns this so entries can chain put calls in the table.
         */
        PriceTemplate put(String country, String currencyCode) {
            if (countryToCurrencyCodeMap == null) {
                countryToCurrencyCodeMap = new HashMap<String, String>();
            }
            countryToCurrencyCodeMap.put(country, currencyCode);
            return this;
        }

        /**
         * With dot ",": "1.234,56" becomes "1234.56" and "4,99" becomes "4.99", while "4.99" stays
         * unchanged because '.' does not match. With a null dot only spaces go, so "1,200" keeps
         * its comma for the US parser.
         */
        String getDotConverted(String priceString) {
            // Spaces are always dropped. dot is a regex, as "[,:]" shows, matched against the last
            // mark before the final digits only; that mark becomes '.' and earlier marks are dropped.
            String s = priceString.replaceAll("[\\s\\u00a0\\u202f]", "");
            if (dot == null) {
                return s;
            }
            int last = s.length() - 1;
            while (last >= 0 && Character.isDigit(s.charAt(last)))
                last--;
            if (last < 0 || !String.valueOf(s.charAt(last)).matches(dot)) {
                return s;
            }
            return s.substring(0, last).replaceAll("[^\\p{Nd}]", "") + "." + s.substring(last + 1);
        }
        
        /**
         * Symbol matching is exact and case-sensitive; positions 1 and 2 would also require the
         * symbol to sit before or after the number.
         */
        boolean isMatched(StringChunk sc) {
            return symbol.equals(sc.symbol) && (symbolPosition == 0
                    || (symbolPosition == 1 && sc.isFirst) || (symbolPosition == 2 && !sc.isFirst));
        }
    }
    
    /**
     * Ranks a locale by the index of its country in the hints, ignoring case, and puts countries
     * not in the hints after all of them. With no hints every country ranks 0, so
     * putMapAfterCompare never replaces an entry. Ranks are never negative, so the subtraction in
     * compare cannot overflow.
     */
    private static class LocaleCountryComparator implements Comparator<Locale> {
        
        private String[] candidateCountries;

        public LocaleCountryComparator(String[] countryHint) {
            candidateCountries = (countryHint == null) ? new String[0] : countryHint; 
        }
        
        @Override
        public int compare(Locale lhs, Locale rhs) {
            return getOrder(lhs) - getOrder(rhs);
        }
        
        private int getOrder(Locale locale) {
            // getCountry() return such as KR, US
            String country = locale.getCountry();
            if (country != null) {
                for (int i = 0; i < candidateCountries.length; i++) {
                    if (candidateCountries[i].equalsIgnoreCase(country)) {
                        return i;
                    }
                }
                return candidateCountries.length;
            } else {
                return Integer.MAX_VALUE;
            }
        }
    }
}
