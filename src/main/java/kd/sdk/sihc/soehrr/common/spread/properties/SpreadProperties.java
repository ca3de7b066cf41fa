package kd.sdk.sihc.soehrr.common.spread.properties;

/**
 * Keys shared by the spreadsheet commands, the client's call-backs and the page cache.
 */
public interface SpreadProperties {

    enum SetColumnsVisible {
        /** Index of the sheet in the ordered sheet list. */
        SI("si");

        private final String key;

        SetColumnsVisible(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    enum GetRangeValues {
        /** Method name of the range-values request, and page-cache key of the pending request. */
        GETRANGEVALUES("getRangeValues");

        private final String key;

        GetRangeValues(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }
}
