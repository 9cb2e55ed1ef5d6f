/*
 * Identical subclass, started as a separate activity for the next lap-setup step.
 */
package com.fenraro.webscorerforandroid;

public class DistanceConfig2 extends DistanceConfig {

}
