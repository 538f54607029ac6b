package com.rest.frame.model;

/**
 * <p><b>
 *   Option Response.
 * </p></b>
 *
 */
public class OptionResponse {
}
