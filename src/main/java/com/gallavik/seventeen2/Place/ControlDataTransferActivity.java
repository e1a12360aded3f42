package com.gallavik.seventeen2.Place;

/**
 * StadiumActivity's server mode: the seat and its control data come from the seats API, and the
 * screen shows and writes them as PlaceConfirmActivity does.
 */
public class ControlDataTransferActivity extends PlaceConfirmActivity {

}
