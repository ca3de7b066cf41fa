package kd.sdk.sihc.soehrr.common.spread;

import java.io.Serializable;

/**
 * The configuration of a report area whose cells a border command styles; its members come with the services
 * that build it.
 */
public class RptAreaConf implements Serializable {
    private static final long serialVersionUID = 1L;
}
