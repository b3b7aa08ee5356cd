package io.selvedex.sdk.domain.model;

/** Data of one event, for {@code SelveDexFacade.EventDataListener}. */
public class EventData {
}
