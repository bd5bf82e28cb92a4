/*
 * A libGDX 3D shader that draws every renderable as a line strip in one flat colour. begin binds
 * the program and sets the projection, colour, depth test and back-face culling once per batch;
 * render then sets only the world transform for each renderable, and end unbinds. The colour is
 * read only in begin, so a change to color takes effect at the next batch.
 */
package com.tordevan.tunnelblocker;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

public class ColorShader implements Shader
{
	ShaderProgram shader;
	
	Camera camera;
	RenderContext renderContext;
	public Color color = new Color();
	
	public ColorShader(ShaderProgram shader)
	{
		this.shader = shader;
	}

	@Override
	public void init() {}

	@Override
	public void begin(Camera camera, RenderContext renderContext)
	{
		this.camera = camera;
		this.renderContext = renderContext;
		shader.bind();
		shader.setUniformMatrix("u_projTrans", camera.combined);
		shader.setUniformf("u_color", color);
		renderContext.setDepthTest(GL20.GL_LEQUAL);
		renderContext.setCullFace(GL20.GL_BACK);
	}

	@Override
	public void render(Renderable renderable)
	{
		
		shader.setUniformMatrix("u_worldTrans", renderable.worldTransform);

		// This overwrites the primitive type on the renderable's own MeshPart, so the change stays
		// on that mesh part after this call.
		renderable.meshPart.primitiveType = GL20.GL_LINE_STRIP;
		renderable.meshPart.render(shader);
	}

	@Override
	public void end() {
		shader.end();
	}

	@Override
	public void dispose() {
	}

	/**
	 * Returning 0 and always accepting renderables means this shader imposes no ordering and never
	 * turns a renderable away.
	 */
	@Override
	public int compareTo(Shader other) {
		return 0;
	}

	@Override
	public boolean canRender(Renderable renderable)
	{
		return true;
	}

	
}
