package com.brivivik.whs.model.guide.img;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * A blocking deque that inserts new elements at the head, so the most recent element is taken first.
 */
public class LifoBlockingDeque<E> extends LinkedBlockingDeque<E>{

	private static final long serialVersionUID = -4854985351588039351L;

	public LifoBlockingDeque(){
        super();
    }

    public LifoBlockingDeque(int capacity){
        super(capacity);
    }

    /**
     * offer, add and put all insert at the head, while take and poll also remove from the head, so
     * the newest element always comes out first. add returns false rather than throwing when full.
     */
    @Override
    public boolean offer(E o){
        return super.offerFirst(o);
    }

    @Override
    public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException{
        return super.offerFirst(e, timeout, unit);
    }

    @Override
    public boolean add(E e){
        return super.offerFirst(e);
    }

    @Override
    public void put(E e) throws InterruptedException{
        super.putFirst(e);
    }
}
