// Stand-in for Forge 1.8.9's net.minecraftforge.client.event.RenderLivingEvent: before and after a living entity (and its name tag, Specials) is drawn.
package net.minecraftforge.client.event;

import net.minecraft.client.renderer.entity.RendererLivingEntity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraftforge.fml.common.eventhandler.Cancelable;
import net.minecraftforge.fml.common.eventhandler.Event;

public class RenderLivingEvent<T extends EntityLivingBase> extends Event {
    public T entity;
    public RendererLivingEntity renderer;
    public double x;
    public double y;
    public double z;

    public RenderLivingEvent() {
    }

    public RenderLivingEvent(T entity, RendererLivingEntity renderer, double x, double y, double z) {
        this.entity = entity;
        this.renderer = renderer;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Cancelable
    public static class Pre<T extends EntityLivingBase> extends RenderLivingEvent<T> {
        public Pre() {
        }

        public Pre(T entity, RendererLivingEntity renderer, double x, double y, double z) {
            super(entity, renderer, x, y, z);
        }
    }

    public static class Post<T extends EntityLivingBase> extends RenderLivingEvent<T> {
        public Post() {
        }

        public Post(T entity, RendererLivingEntity renderer, double x, double y, double z) {
            super(entity, renderer, x, y, z);
        }
    }

    public static class Specials<T extends EntityLivingBase> extends RenderLivingEvent<T> {
        public Specials() {
        }

        public Specials(T entity, RendererLivingEntity renderer, double x, double y, double z) {
            super(entity, renderer, x, y, z);
        }

        @Cancelable
        public static class Pre<T extends EntityLivingBase> extends Specials<T> {
            public Pre() {
            }

            public Pre(T entity, RendererLivingEntity renderer, double x, double y, double z) {
                super(entity, renderer, x, y, z);
            }
        }

        public static class Post<T extends EntityLivingBase> extends Specials<T> {
            public Post() {
            }

            public Post(T entity, RendererLivingEntity renderer, double x, double y, double z) {
                super(entity, renderer, x, y, z);
            }
        }
    }
}
