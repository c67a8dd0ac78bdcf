package compat;

/**
 * API 30 builds the same way as API 29.
 */
public class InsetsBuilderApi30 extends InsetsBuilderApi29 {
}
