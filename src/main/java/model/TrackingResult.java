package model;

/** Outcome of a tracking request. */
public class TrackingResult {
}
