/*
 * Relays card reader events from RtTransport to its owner, logging each event. Unless the owner is
 * finishing, an added reader's name becomes the token label before RunOperation runs, and a
 * removal clears the label before CheckOperation runs.
 */
package com.e1c.edms;

import com.e1c.player.PLogger;

import ru.ralvitor.rttransport.RtTransport;

public class ObserverCycle implements RtTransport.PcscReaderObserver {

    private RalviTorLifeCycle owner;

    public ObserverCycle(RalviTorLifeCycle owner) {
        this.owner = owner;
    }

    @Override
    public void onReaderAdded(RtTransport.PcscReader pcscReader) {
        PLogger.write("new token added " + pcscReader.name  + pcscReader);
        // Events that arrive while the owner is finishing are only logged.
        if(!owner.isFinishing()) {
            
            owner.SetTokenLabel(pcscReader.name);
            owner.RunOperation();
            
        }
    }



    @Override
    public void onReaderRemoved(RtTransport.PcscReader pcscReader) {

        PLogger.write("token removed " + pcscReader.name + pcscReader);
        if(!owner.isFinishing()) {
            
            owner.SetTokenLabel("");
            owner.CheckOperation();

        }
    }




}
