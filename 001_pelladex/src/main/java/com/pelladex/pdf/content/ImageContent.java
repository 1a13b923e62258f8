package com.pelladex.pdf.content;

/**
 * The Class ImageContent: an image placed on the page, read from its bytes when set, else from its file.
 */
public class ImageContent extends PageContent {

	/** The image file. */
	private String file = null;

	/** The image bytes (barcodes). */
	private byte[] image = null;

	/**
	 * Instantiates a new image content.
	 */
	public ImageContent() {
		super();
		setContentType(PageContentType.IMAGE);
	}

	/* (non-Javadoc)
	 * @see com.pelladex.pdf.content.PageContent#localInit()
	 */
	protected void localInit() {
		super.localInit();
		// Both are cleared, so a reused content does not keep the previous image bytes or file.
		file = null;
		image = null;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}
}
