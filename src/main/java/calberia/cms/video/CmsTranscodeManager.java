/*
 * Creating the manager starts a CmsTranscode worker through start(). If the worker is waiting or
 * sleeping, start() interrupts its thread so it resumes at once.
 */
package calberia.cms.video;

public class CmsTranscodeManager {
	private CmsTranscode autoTranscode = null;
	public CmsTranscodeManager(){
		init();
	}
	
	public void init(){
		System.out.println("start 	..");
		start();
	}
	
	public synchronized void start(){
		autoTranscode = new CmsTranscode();
		System.out.println("start CMSTranscode......");
		if(autoTranscode.getRunner() == null){
			autoTranscode.start();
		}
		
		Thread thread = autoTranscode.getRunner();
		Thread.State state = thread.getState();
        if(state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING){
        	thread.interrupt();
        }
	}
}
