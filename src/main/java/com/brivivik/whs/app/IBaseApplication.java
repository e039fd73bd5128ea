package com.brivivik.whs.app;

// Marker interface
public interface IBaseApplication {

}
