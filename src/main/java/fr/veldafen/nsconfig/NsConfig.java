package fr.veldafen.nsconfig;

/**
 * Configuration of the veldafen libraries; it serves the session id of NsConfigBasic.
 */
public class NsConfig extends NsConfigBasic {
}
