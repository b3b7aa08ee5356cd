package model;

/** Outcome of an option request. */
public class OptionResult {
}
