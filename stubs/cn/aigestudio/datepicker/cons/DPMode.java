// Stand-in for the AigeStudio DatePicker library's DPMode (not served by any registry).
package cn.aigestudio.datepicker.cons;

public enum DPMode {
    /**
     * The library's DPMode also has MULTIPLE and NONE. This stub has SINGLE only.
     */
    SINGLE
}
