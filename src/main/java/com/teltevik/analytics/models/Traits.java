package com.teltevik.analytics.models;

/** The traits of an identified user. */
public class Traits extends JsonMap {
}
