package com.selsatia.golive.dialog.rateapp;

/**
 * Has no message; each instance only marks that non-empty negative feedback was sent.
 */
public class NegativeFeedbackException extends Exception {
  //This class use only as a Fabric exception logger
}
